/*
 * Checks save, lock, delete, get, load and executeQuery against the person table, counting rows
 * straight through JDBC to see what has really been flushed, and checks how flushOnSave changes a
 * plain save.
 */
package it.belvafen.gorm

import it.belvafen.gorm.boot.BelvafenGormProperties
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate

import static org.junit.jupiter.api.Assertions.*

class BelvafenGormDecoratorTest extends GormTestSupport {
    @Autowired JdbcTemplate jdbcTemplate
    @Autowired BelvafenGormProperties properties

    private int rowsInDatabase() {
        jdbcTemplate.queryForObject('select count(*) from person', Integer)
    }

    @Test
    void savesGetsLoadsLocksAndDeletes() {
        Person dora = new Person(name: 'dora', age: 8).save(flush: true)
        assertSame(dora, Person.get(dora.id))
        assertNull(Person.get(null))
        assertEquals(dora.id, Person.load(dora.id.toString()).id)
        dora.lock()
        dora.delete(flush: true)
        assertNull(Person.get(dora.id))
        // Five rows remain because dora's insert and delete were both flushed.
        assertEquals(5, rowsInDatabase())
    }

    @Test
    void flushesAPlainSaveOnlyWithFlushOnSave() {
        new Person(name: 'dora').save()
        assertEquals(6, rowsInDatabase())
        // The properties bean is shared by the cached test context, so the finally restores it for
        // the other tests.
        properties.flushOnSave = false
        try {
            new Person(name: 'eve').save()
            // Without flushOnSave eve stays pending, and fay's flush then writes both rows, giving
            // 8.
            assertEquals(6, rowsInDatabase())
            new Person(name: 'fay').save(flush: true)
            assertEquals(8, rowsInDatabase())
        } finally {
            properties.flushOnSave = true
        }
    }

    @Test
    void executesHqlWithNamedAndPositionalParameters() {
        String bobName = 'bob'
        assertEquals([bob, oldBob], Person.executeQuery('from Person where name = :n order by age', [n: "${bobName}"]))
        assertEquals([ann, carl], Person.executeQuery('from Person where id in (:ids) order by id', [ids: [ann.id, carl.id]]))
        // Ages above 3 in order are 5, 17, 30, 40, 50, and offset 2 with max 2 keeps ann and
        // oldBob.
        assertEquals([ann, oldBob], Person.executeQuery('from Person where age > ?0 order by age', [3], [max: 2, offset: 2]))
    }
}
