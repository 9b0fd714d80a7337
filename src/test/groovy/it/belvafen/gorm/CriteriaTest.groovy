/*
 * Exercises the criteria DSL on the five fixture people: plain, distinct, counted, projected and
 * scrolled queries, the regex criterion, paging with an unpaged total, nested or/and/not blocks,
 * and named queries used alone, chained with a closure or called inside one.
 */
package it.belvafen.gorm

import it.belvafen.gorm.criteria.PagedResultList
import org.hibernate.ScrollableResults
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class CriteriaTest extends GormTestSupport {

    @Test
    void runsTheCriteriaDsl() {
        def criteria = Person.createCriteria()
        assertEquals([bob, oldBob] as Set, criteria.list { eq('name', 'bob') } as Set)
        assertSame(carl, criteria.get { eq('id', carl.id) })
        assertEquals([ann, bob] as Set, criteria.listDistinct { office { eq('code', 'HQ') } } as Set)
        // Only ann (30), oldBob (40) and nameless (50) are above 17, and carl's 17 is not.
        assertEquals(3L, criteria.count { gt('age', 17) })
        assertEquals([50], criteria.list { projections { max('age') } })
        // Projected rows come back as arrays, so toList makes them comparable to lists.
        assertEquals([['bob', 5], ['bob', 40]], criteria.list { projections { distinct(['name', 'age']) }; eq('name', 'bob'); order('age') }*.toList())
        ScrollableResults rows = criteria.scroll { eq('name', 'carl') }
        assertTrue(rows.next())
        assertSame(carl, rows.get(0))
        assertEquals(5L, Person.count())
    }

    @Test
    void matchesRegularExpressions() {
        assertEquals([bob, oldBob] as Set, Person.createCriteria().list { rlike('name', '^b.*') } as Set)
        // Only HQ ends in Q, which gives ann and bob, and age above 5 then leaves ann.
        assertEquals([ann], Person.createCriteria().list { office { rlike('code', 'Q$') }; gt('age', 5) })
        assertEquals([], Person.createCriteria().list { rlike('name', '^z') })
    }

    @Test
    void pagesWithTheUnpagedTotalAndSorts() {
        def page = Person.createCriteria().list(max: 2, offset: 1) { isNotNull('name'); order('age') }
        assertTrue(page instanceof PagedResultList)
        // The named people by age are bob, carl, ann and oldBob, so offset 1 with max 2 gives carl
        // and ann, while totalCount counts all four rather than the five in the table.
        assertEquals([carl, ann], page)
        assertEquals(4, page.totalCount)
        assertEquals(['carl', 'bob'], Person.list(max: 2, sort: 'name', order: 'desc')*.name)
        assertEquals(5, Person.list(max: 2, sort: 'name', order: 'desc').totalCount)
        assertEquals([bob, carl, ann, oldBob, nameless], Person.list(sort: 'age'))
    }

    @Test
    void joinsOrAndNotBlocks() {
        assertEquals([ann, carl] as Set, Person.createCriteria().list { or { eq('name', 'ann'); eq('age', 17) } } as Set)
        // nameless is missing because not(name = 'bob') is unknown in SQL for a null name.
        assertEquals([ann, carl] as Set, Person.createCriteria().list { not { eq('name', 'bob') } } as Set)
        assertEquals([ann, oldBob] as Set, Person.createCriteria().list { or { eq('name', 'ann'); and { eq('name', 'bob'); gt('age', 5) } } } as Set)
        assertEquals([ann, bob] as Set, Person.createCriteria().list { or { eq('name', 'ann'); not { gt('age', 5) } } } as Set)
    }

    @Test
    void runsNamedQueries() {
        assertEquals([bob, oldBob] as Set, Person.byName('bob').list() as Set)
        assertSame(carl, Person.byName('carl').get())
        assertEquals(2L, Person.byName('bob').count())
        def page = Person.byName('bob').list(max: 1)
        assertEquals(1, page.size())
        assertEquals(2, page.totalCount)
        assertEquals([oldBob], Person.byName('bob').list { gt('age', 5) })
        // Named queries can be called inside a closure, and bob aged 18 or more is only oldBob.
        assertEquals([oldBob], Person.createCriteria().list { byName('bob'); adults() })
        // Office declares no namedQueries, so its criteria run with none.
        assertEquals(hq, Office.createCriteria().get { eq('code', 'HQ') })
    }
}
