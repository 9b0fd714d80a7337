/*
 * Builds the Belvafen GORM decorator from the Hibernate SessionFactory and the belvafen.gorm
 * settings, and @ComponentScan registers this package's beans, including those settings.
 */
package it.belvafen.gorm.boot

import it.belvafen.gorm.criteria.BelvafenGormDecorator

import org.hibernate.SessionFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

@Configuration
@ComponentScan
class BelvafenGormAutoConfiguration {
    @Bean
    BelvafenGormDecorator belvafenGormDecorator (SessionFactory sessionFactory, BelvafenGormProperties belvafenGormProperties){
        BelvafenGormDecorator decorator = new BelvafenGormDecorator(sessionFactory, belvafenGormProperties)
        // decorate() runs before the bean is returned, so injectors receive an already decorated
        // instance.
        decorator.decorate()

        return decorator
    }
}
