/*
 * Runs the criteria DSL for one persistent class: each call builds a Hibernate Criteria on the
 * current session, lets HibernateCriteriaBuilder apply the bound named query (if any) and the
 * closure, then lists, counts, scrolls or fetches a unique result. namedQuery binds a named query
 * and its arguments to this decoration, so list, get and count apply its criteria.
 */
package it.belvafen.gorm.criteria.hibernate

import it.belvafen.gorm.criteria.GormCriteriaDecoration
import it.belvafen.gorm.criteria.PagedResultList
import org.hibernate.Criteria
import org.hibernate.ScrollableResults
import org.hibernate.SessionFactory
import org.hibernate.criterion.CriteriaSpecification
import org.hibernate.criterion.Order
import org.hibernate.criterion.Projections
import org.hibernate.internal.CriteriaImpl

class HibernateCriteriaDecoration implements GormCriteriaDecoration {
    private final SessionFactory sessionFactory
    private final Class persistentClass
    private final Map<String, Closure> namedQueries
    private String namedQueryName
    private Object[] namedQueryArgs

    HibernateCriteriaDecoration(SessionFactory sessionFactory, Class persistentClass, Map<String, Closure> namedQueries) {
        this.sessionFactory = sessionFactory
        this.persistentClass = persistentClass
        this.namedQueries = namedQueries
    }

    HibernateCriteriaDecoration namedQuery(String name, Object[] args) {
        this.namedQueryName = name
        this.namedQueryArgs = args
        return this
    }

    List<?> list() {
        return list([:], null)
    }

    List<?> list(Map params) {
        return list(params, null)
    }

    List<?> list(Closure criteriaClosure) {
        return list([:], criteriaClosure)
    }

    /**
     * max and offset page the query; with max the result is a PagedResultList whose totalCount
     * counts the rows without paging. sort orders by that property, descending only when order is
     * 'desc'.
     */
    List<?> list(Map params, Closure criteriaClosure) {
        Criteria criteria = buildCriteria(criteriaClosure)
        if (params.sort) {
            String sort = CoerceUtils.coerceToString(params.sort)
            criteria.addOrder(params.order == 'desc' ? Order.desc(sort) : Order.asc(sort))
        }
        if (params.containsKey('offset')) {
            criteria.setFirstResult(CoerceUtils.coerceToInt(params.offset))
        }
        if (!params.containsKey('max')) {
            return criteria.list()
        }
        criteria.setMaxResults(CoerceUtils.coerceToInt(params.max))
        return new PagedResultList(criteria.list(), (int) count(criteriaClosure))
    }

    def get(Closure criteriaClosure) {
        return buildCriteria(criteriaClosure).uniqueResult()
    }

    def get() {
        return get(null)
    }

    List<?> listDistinct(Closure criteriaClosure) {
        return buildCriteria(criteriaClosure).setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list()
    }

    ScrollableResults scroll(Closure criteriaClosure) {
        return buildCriteria(criteriaClosure).scroll()
    }

    long count() {
        return count(null)
    }

    long count(Closure criteriaClosure) {
        Criteria criteria = buildCriteria(criteriaClosure)
        // A row count has no order by: the closure's orderings are dropped.
        Iterator orderings = (criteria as CriteriaImpl).iterateOrderings()
        while (orderings.hasNext()) {
            orderings.next()
            orderings.remove()
        }
        return criteria.setProjection(Projections.rowCount()).uniqueResult() as long
    }

    private Criteria buildCriteria(Closure criteriaClosure) {
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(persistentClass)
        HibernateCriteriaBuilder builder = new HibernateCriteriaBuilder(sessionFactory, criteria, namedQueries)
        if (namedQueryName != null) {
            // The builder's methodMissing runs the named query with its arguments.
            builder.invokeMethod(namedQueryName, namedQueryArgs)
        }
        if (criteriaClosure != null) {
            builder.evaluate(criteriaClosure)
        }
        return criteria
    }
}
