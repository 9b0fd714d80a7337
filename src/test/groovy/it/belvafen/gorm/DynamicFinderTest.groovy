/*
 * Checks dynamic finders parsed from method names: the find, findAll and count prefixes, each
 * comparison operator, And/Or joins, paging maps, and the errors raised for mixed joins or unknown
 * properties.
 */
package it.belvafen.gorm

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class DynamicFinderTest extends GormTestSupport {

    @Test
    void findsCountsAndPagesByName() {
        assertSame(ann, Person.findByName('ann'))
        assertSame(oldBob, Person.findByNameAndAge('bob', 40))
        assertNull(Person.findByName('zed'))
        // ann, oldBob and nameless are older than 20.
        assertEquals(3L, Person.countByAgeGreaterThan(20))
        assertEquals([oldBob], Person.findAllByName('bob', [max: 1, offset: 0, sort: 'age', order: 'desc']))
        assertEquals([bob], Person.findAllByName('bob', [max: 1, offset: 1, sort: 'age', order: 'desc']))
        // An offset given as a String pages the same as the number 1.
        assertEquals([bob], Person.findAllByName('bob', [max: 1, offset: '1', sort: 'age', order: 'desc']))
    }

    @Test
    void parsesEachOperator() {
        assertEquals([ann, oldBob, nameless] as Set, Person.findAllByAgeGreaterThanEquals(30) as Set)
        assertEquals([bob, carl] as Set, Person.findAllByAgeLessThanEquals(17) as Set)
        assertEquals([oldBob, nameless] as Set, Person.findAllByAgeGreaterThan(30) as Set)
        assertEquals([bob], Person.findAllByAgeLessThan(17))
        // Between includes both ends, so carl's 17 and ann's 30 match.
        assertEquals([carl, ann] as Set, Person.findAllByAgeBetween(17, 30) as Set)
        assertEquals([bob, oldBob] as Set, Person.findAllByNameLike('b%') as Set)
        assertEquals([bob, oldBob] as Set, Person.findAllByNameIlike('B%') as Set)
        assertEquals([nameless], Person.findAllByNameIsNull())
        assertEquals(4, Person.findAllByNameIsNotNull().size())
        assertEquals([bob, carl] as Set, Person.findAllByAgeInList([5, 17]) as Set)
        // The list holds an Integer while ids are Long, and ann still matches.
        assertEquals([ann], Person.findAllByIdInList([ann.id.intValue()]))
    }

    @Test
    void negatesAndJoinsTokens() {
        // nameless drops out because a null name is not unequal to bob in SQL.
        assertEquals([ann, carl] as Set, Person.findAllByNameNotEqual('bob') as Set)
        assertEquals([ann, carl] as Set, Person.findAllByNameOrAge('ann', 17) as Set)
        assertEquals([bob], Person.findAllByNameAndAgeLessThan('bob', 10))
        // Mixing And with Or in one name is rejected.
        assertThrows(IllegalArgumentException) { Person.findAllByNameAndAgeOrId('bob', 5, 1L) }
        assertThrows(IllegalArgumentException) { Person.findAllByNameAndAeg('bob', 5) }
        assertThrows(IllegalArgumentException) { Person.findAllByNmae('bob') }
    }
}
