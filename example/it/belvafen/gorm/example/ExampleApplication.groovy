/*
 * A small Spring Boot app that loads the library: one entity with named queries and an
 * association, its own session factory and transaction manager on an in-memory H2, and a runner
 * that saves a few rows in one transaction and prints what each kind of call returns.
 */
package it.belvafen.gorm.example

import org.hibernate.SessionFactory
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.annotation.Bean
import org.springframework.orm.hibernate5.HibernateTransactionManager
import org.springframework.orm.hibernate5.LocalSessionFactoryBean
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToOne
import javax.sql.DataSource

/**
 * Spring Boot auto-configuration supplies the DataSource that sessionFactory is built on.
 */
@SpringBootApplication
class ExampleApplication {
    static void main(String[] args) {
        // Closing the context once run returns ends the app after the runner has printed, and
        // create-drop then drops the schema.
        SpringApplication.run(ExampleApplication, args).close()
    }

    @Bean
    LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        // Spring unwraps this factory bean into the SessionFactory that transactionManager takes,
        // and create-drop builds the Employee table at startup.
        new LocalSessionFactoryBean(dataSource: dataSource, annotatedClasses: [Employee] as Class[],
                hibernateProperties: ['hibernate.hbm2ddl.auto': 'create-drop'] as Properties)
    }

    @Bean
    HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        new HibernateTransactionManager(sessionFactory)
    }

    @Bean
    CommandLineRunner runner(PlatformTransactionManager transactionManager) {
        // Every call below runs inside one TransactionTemplate transaction, which gives the
        // queries a current session.
        return { String... args ->
            new TransactionTemplate(transactionManager).executeWithoutResult {
                Employee boss = new Employee(name: 'ann', age: 50).save()
                new Employee(name: 'bob', age: 30, manager: boss).save()
                // flush: true sends the three pending inserts before the reads below.
                new Employee(name: 'carl', age: 20, manager: boss).save(flush: true)

                println "get:             ${Employee.get(boss.id).name}"
                // With max the result is paged: sorted by name it holds ann and bob, while
                // totalCount counts all three rows.
                def page = Employee.list(max: 2, sort: 'name')
                println "list(max: 2):    ${page*.name} of ${page.totalCount}"
                println "count():         ${Employee.count()}"
                println "dynamic finder:  ${Employee.findAllByAgeLessThan(40)*.name}"
                // Picks the employees whose manager is named ann, ordered by age: carl (20), then
                // bob (30).
                println "criteria:        ${Employee.createCriteria().list { manager { eq('name', 'ann') }; order('age') }*.name}"
                println "named query:     ${Employee.olderThan(25).list()*.name}"
                // Selects only the name column, so it prints plain strings: bob (30), then ann
                // (50).
                println "executeQuery:    ${Employee.executeQuery('select name from Employee where age > :a order by age', [a: 25])}"
            }
        } as CommandLineRunner
    }
}

@Entity
class Employee {
    @Id @GeneratedValue Long id
    String name
    Integer age
    @ManyToOne Employee manager

    /**
     * olderThan takes an int, and with 25 it matches ann and bob.
     */
    static namedQueries = {
        olderThan { int age -> gt('age', age) }
    }
}
