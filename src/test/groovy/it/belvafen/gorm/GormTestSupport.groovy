/*
 * The host app of the tests: an in-memory H2, its own LocalSessionFactoryBean and
 * HibernateTransactionManager, two entities, and a base class that saves the same rows before each
 * transactional test.
 */
package it.belvafen.gorm

import org.junit.jupiter.api.BeforeEach
import org.springframework.boot.SpringBootConfiguration
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.annotation.Bean
import org.springframework.orm.hibernate5.HibernateTransactionManager
import org.springframework.orm.hibernate5.LocalSessionFactoryBean
import org.springframework.transaction.annotation.Transactional

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToOne
import javax.sql.DataSource
import org.hibernate.SessionFactory

/**
 * Auto-configuration supplies the DataSource, and the beans below provide the SessionFactory and
 * transaction manager.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
class TestApplication {
    @Bean
    LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        // create-drop builds the person and office tables when the context starts and drops them
        // when it closes.
        new LocalSessionFactoryBean(dataSource: dataSource, annotatedClasses: [Person, Office] as Class[],
                hibernateProperties: ['hibernate.hbm2ddl.auto': 'create-drop'] as Properties)
    }

    @Bean
    HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        new HibernateTransactionManager(sessionFactory)
    }
}

@Entity
class Office {
    @Id @GeneratedValue Long id
    String code
}

@Entity
class Person {
    @Id @GeneratedValue Long id
    String name
    Integer age
    @ManyToOne Office office

    /**
     * byName takes one String, while adults takes none and keeps ages of at least 18, which leaves
     * out carl's 17.
     */
    static namedQueries = {
        byName { String n -> eq('name', n) }
        adults { ge('age', 18) }
    }
}

/**
 * flushOnSave makes each plain save in saveRows reach the database, which the JDBC row counts
 * depend on, and each test's transaction is rolled back, so every test starts from the same five
 * people and two offices.
 */
@SpringBootTest(classes = TestApplication, properties = 'belvafen.gorm.flushOnSave=true')
@Transactional
abstract class GormTestSupport {
    Office hq, branch
    Person ann, bob, oldBob, carl, nameless

    @BeforeEach
    void saveRows() {
        hq = new Office(code: 'HQ').save()
        branch = new Office(code: 'BR').save()
        ann = new Person(name: 'ann', age: 30, office: hq).save()
        bob = new Person(name: 'bob', age: 5, office: hq).save()
        oldBob = new Person(name: 'bob', age: 40, office: branch).save()
        carl = new Person(name: 'carl', age: 17, office: branch).save()
        // nameless has no name and no office, so it is the row that null checks, regexes and
        // negations include or leave out.
        nameless = new Person(age: 50).save()
    }
}
