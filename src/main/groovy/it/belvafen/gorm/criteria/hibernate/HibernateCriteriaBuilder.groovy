/*
 * Builds a Hibernate Criteria from a Groovy closure DSL. evaluate makes the builder the closure's
 * delegate, so calls inside the closure resolve here first, and names with no matching method
 * reach methodMissing. Restriction calls add to the current junction, while ordering, paging,
 * caching and fetch calls go straight to the Criteria, and aggregate calls add to the
 * ProjectionList. Nested blocks (or, and, not, projections, association names) create a child
 * builder that shares the same Criteria, named-query map and associationAliases but has its own
 * junction, projection list or alias. Property names are prefixed with the current alias before
 * Hibernate sees them.
 */
package it.belvafen.gorm.criteria.hibernate

import org.hibernate.Criteria
import org.hibernate.FetchMode
import org.hibernate.SessionFactory
import org.hibernate.criterion.Conjunction
import org.hibernate.criterion.Disjunction
import org.hibernate.criterion.Junction
import org.hibernate.criterion.Order
import org.hibernate.criterion.ProjectionList
import org.hibernate.criterion.Projections
import org.hibernate.criterion.Restrictions
import org.hibernate.sql.JoinType

class HibernateCriteriaBuilder {
	private final SessionFactory sessionFactory
	/**
	 * Maps an association path to the alias generated for it. One map is shared by every builder
	 * nested in the same query, so an association is joined only once.
	 */
	private final LinkedHashMap<String, String> associationAliases
	/**
	 * Null unless this builder came from the projections-list constructor or inherited the list
	 * from an association block.
	 */
	private final ProjectionList projections
	private final Criteria criteria
	/**
	 * Restrictions land here; whether they are ANDed or ORed depends on whether this is a
	 * Conjunction or a Disjunction.
	 */
	private final Junction junction
	private final Map<String, Closure> namedQueries
	/**
	 * Null at the top level, so property names pass through unchanged.
	 */
	private final String aliasName

	HibernateCriteriaBuilder(SessionFactory sessionFactory, Criteria criteria, Junction junction, Map<String, Closure> namedQueries, LinkedHashMap<String, String> associationAliases, String aliasName) {
		// Used for or/and/not children, which carry no projection list.
		this(sessionFactory, criteria, junction, null, namedQueries, associationAliases, aliasName)
	}

	HibernateCriteriaBuilder(SessionFactory sessionFactory, Criteria criteria, Map<String, Closure> namedQueries) {
		// Top-level entry point: a fresh conjunction, an empty alias map and no alias.
		this(sessionFactory, criteria, Restrictions.conjunction(), namedQueries, [:], null)
		// The junction is attached before anything is added to it; later additions to the same
		// object still count in the query.
		this.criteria.add(junction)
	}

	HibernateCriteriaBuilder(SessionFactory sessionFactory, Criteria criteria, ProjectionList projections, Map<String, Closure> namedQueries, LinkedHashMap<String, String> associationAliases, String aliasName) {
		this(sessionFactory, criteria, Restrictions.conjunction(), projections, namedQueries, associationAliases, aliasName)
		// A builder inside a projections block gets its own conjunction, also attached directly to
		// the Criteria, so restrictions written there are ANDed at the top level.
		this.criteria.add(junction)
	}

	HibernateCriteriaBuilder(SessionFactory sessionFactory, Criteria criteria, Junction junction, ProjectionList projections, Map<String, Closure> namedQueries, LinkedHashMap<String, String> associationAliases, String aliasName) {
		this.sessionFactory = sessionFactory
		this.criteria = criteria
		this.junction = junction
		this.projections = projections
		this.namedQueries = namedQueries
		this.associationAliases = associationAliases
		this.aliasName = aliasName
	}


	Criteria evaluate(Closure criteriaClosure, Object... args) {
		// DELEGATE_FIRST makes names in the closure resolve against this builder before the
		// closure's owner.
		criteriaClosure.resolveStrategy = Closure.DELEGATE_FIRST
		criteriaClosure.delegate = this
		// The arguments are spread into the closure's parameters; methodMissing uses this to pass
		// a named query its call arguments.
		criteriaClosure(*args)

		return criteria
	}

	Criteria evaluate(Closure criteriaClosure) {
		criteriaClosure.resolveStrategy = Closure.DELEGATE_FIRST
		criteriaClosure.delegate = this
		criteriaClosure()

		return criteria
	}

	private void eq(String propertyName, Object value, Map<String, Boolean> params = [ignoreCase: false]) {
		// A missing or null ignoreCase entry counts as false; with [ignoreCase: true], 'ROSSI'
		// also matches 'rossi'.
		if (params.get("ignoreCase") ?: false) {
			junction.add(Restrictions.eq(getAliasedPropertyName(propertyName), value).ignoreCase())
		} else {
			junction.add(Restrictions.eq(getAliasedPropertyName(propertyName), value))
		}
	}

	private void eqProperty(String propertyName, String secondPropertyName) {
		// Only the first name gets the alias prefix; the second is used exactly as written.
		junction.add(Restrictions.eqProperty(getAliasedPropertyName(propertyName), secondPropertyName))
	}

	private void ne(String propertyName, Object value, Map<String, Boolean> params = [ignoreCase: false]) {
		if (params.get("ignoreCase") ?: false) {
			junction.add(Restrictions.ne(getAliasedPropertyName(propertyName), value).ignoreCase())
		} else {
			junction.add(Restrictions.ne(getAliasedPropertyName(propertyName), value))
		}
	}

	private void neProperty(String propertyName, String secondPropertyName) {
		junction.add(Restrictions.neProperty(getAliasedPropertyName(propertyName), secondPropertyName))
	}

	private void gt(String propertyName, Object value) {
		junction.add(Restrictions.gt(getAliasedPropertyName(propertyName), value))
	}

	private void lt(String propertyName, Object value) {
		junction.add(Restrictions.lt(getAliasedPropertyName(propertyName), value))
	}

	private void ge(String propertyName, Object value) {
		junction.add(Restrictions.ge(getAliasedPropertyName(propertyName), value))
	}

	private void le(String propertyName, Object value) {
		junction.add(Restrictions.le(getAliasedPropertyName(propertyName), value))
	}

	private void gtProperty(String propertyName, String secondPropertyName) {
		junction.add(Restrictions.gtProperty(getAliasedPropertyName(propertyName), secondPropertyName))
	}

	private void ltProperty(String propertyName, String secondPropertyName) {
		junction.add(Restrictions.ltProperty(getAliasedPropertyName(propertyName), secondPropertyName))
	}

	private void geProperty(String propertyName, String secondPropertyName) {
		junction.add(Restrictions.geProperty(getAliasedPropertyName(propertyName), secondPropertyName))
	}

	private void leProperty(String propertyName, String secondPropertyName) {
		junction.add(Restrictions.leProperty(getAliasedPropertyName(propertyName), secondPropertyName))
	}

	private void between(String propertyName, Object value1, Object value2) {
		junction.add(Restrictions.between(getAliasedPropertyName(propertyName), value1, value2))
	}

	private void idEq(Serializable id) {
		// Applies to the root entity's id whatever alias is current.
		junction.add(Restrictions.idEq(id))
	}

	private void ilike(String propertyName, String value) {
		junction.add(Restrictions.ilike(getAliasedPropertyName(propertyName), value))
	}

	private void like(String propertyName, String value) {
		junction.add(Restrictions.like(getAliasedPropertyName(propertyName), value))
	}

    private void rlike(String propertyName, String value) {
        junction.add(new RlikeCriterion(getAliasedPropertyName(propertyName), value))
    }

	private void in(String propertyName, Collection<?> values) {
		junction.add(Restrictions.in(getAliasedPropertyName(propertyName), values))
	}

	private void isEmpty(String collectionName) {
		// The collection name is not alias-prefixed, here and in the other isEmpty/size methods
		// below.
		junction.add(Restrictions.isEmpty(collectionName))
	}

	private void isNotEmpty(String collectionName) {
		junction.add(Restrictions.isNotEmpty(collectionName))
	}

	private void isNull(String propertyName) {
		junction.add(Restrictions.isNull(getAliasedPropertyName(propertyName)))
	}

	private void isNotNull(String propertyName) {
		junction.add(Restrictions.isNotNull(getAliasedPropertyName(propertyName)))
	}

	private void sizeEq(String collectionName, int size) {
		junction.add(Restrictions.sizeEq(collectionName, size))
	}

	private void sizeGt(String collectionName, int size) {
		junction.add(Restrictions.sizeGt(collectionName, size))
	}

	private void sizeGe(String collectionName, int size) {
		junction.add(Restrictions.sizeGe(collectionName, size))
	}

	private void sizeLt(String collectionName, int size) {
		junction.add(Restrictions.sizeLt(collectionName, size))
	}

	private void sizeLe(String collectionName, int size) {
		junction.add(Restrictions.sizeLe(collectionName, size))
	}

	private void sqlRestriction(String sql) {
		junction.add(Restrictions.sqlRestriction(sql))
	}

	private void fetchMode(String associationName, FetchMode fetchMode) {
		criteria.setFetchMode(associationName, fetchMode)
	}

	private void order(String propertyName, String order = 'asc') {
		// Only a case-insensitive "asc" sorts ascending; "ASC" is ascending, and any other text,
		// such as "up", sorts descending.
		if (order.toLowerCase().equals("asc")) {
			criteria.addOrder(Order.asc(getAliasedPropertyName(propertyName)))
		} else {
			criteria.addOrder(Order.desc(getAliasedPropertyName(propertyName)))
		}
	}

	private void createAlias(String associationName, String alias, int joinType) {
		// Converts the integer join-type code through JoinType.parse. Aliases made by these
		// createAlias methods are not recorded in associationAliases.
		createAlias(associationName, alias, JoinType.parse(joinType))
	}

	private void createAlias(String associationName, String alias, JoinType joinType) {
		criteria.createAlias(associationName, alias, joinType)
	}

	private void createAlias(String associationName, String alias) {
		// Without a join type, an inner join is used.
		criteria.createAlias(associationName, alias, JoinType.INNER_JOIN)
	}

	private void maxResults(int maxResults) {
		criteria.setMaxResults(maxResults)
	}

	private void firstResult(int firstResult) {
		criteria.setFirstResult(firstResult)
	}

	private void cache(boolean cache) {
		criteria.setCacheable(cache)
	}

	private void countDistinct(String propertyName) {
		projections.add(Projections.countDistinct(getAliasedPropertyName(propertyName)))
	}

	private void property(String propertyName){
		projections.add(Projections.property(getAliasedPropertyName(propertyName)))
	}

	private void distinct(String propertyName) {
		projections.add(Projections.distinct(Projections.property(getAliasedPropertyName(propertyName))))
	}

	private void distinct(Collection<String> propertyNames) {
		// One distinct over the tuple of all the properties.
		ProjectionList properties = Projections.projectionList()
		for(String property in propertyNames){
			properties.add(Projections.property(getAliasedPropertyName(property)))
		}
		projections.add(Projections.distinct(properties))
	}

	private void avg(String propertyName) {
		projections.add(Projections.avg(getAliasedPropertyName(propertyName)))
	}

	private void count(String propertyName) {
		projections.add(Projections.count(getAliasedPropertyName(propertyName)))
	}

	private void groupProperty(String propertyName) {
		projections.add(Projections.groupProperty(getAliasedPropertyName(propertyName)))
	}

	private void max(String propertyName) {
		projections.add(Projections.max(getAliasedPropertyName(propertyName)))
	}

	private void min(String propertyName) {
		projections.add(Projections.min(getAliasedPropertyName(propertyName)))
	}

	private void sum(String propertyName) {
		projections.add(Projections.sum(getAliasedPropertyName(propertyName)))
	}

	private void rowCount() {
		projections.add(Projections.rowCount())
	}

	private void or(Closure criteriaClosure) {
		Disjunction disjunction = Restrictions.disjunction()
		// The disjunction is added to the parent junction first, then the child fills it, so the
		// closure's restrictions are ORed together and the group joins the parent's junction.
		junction.add(disjunction)
		new HibernateCriteriaBuilder(sessionFactory, criteria, disjunction, namedQueries, associationAliases, aliasName).evaluate(criteriaClosure)
	}

	private void not(Closure criteriaClosure) {
		Conjunction conjunction = Restrictions.conjunction()
		// The negated conjunction joins the current junction, so inside an or block it is ORed
		// with its siblings.
		junction.add(Restrictions.not(conjunction))
		new HibernateCriteriaBuilder(sessionFactory, criteria, conjunction, namedQueries, associationAliases, aliasName).evaluate(criteriaClosure)
	}

	private void and(Closure criteriaClosure) {
		Conjunction conjunction = Restrictions.conjunction()
		junction.add(conjunction)
		new HibernateCriteriaBuilder(sessionFactory, criteria, conjunction, namedQueries, associationAliases, aliasName).evaluate(criteriaClosure)
	}

	private void projections(Closure criteriaClosure) {
		ProjectionList projection = Projections.projectionList()
		// setProjection replaces any projection set earlier, so a second projections block
		// discards the first.
		criteria.setProjection(projection)
		new HibernateCriteriaBuilder(sessionFactory, criteria, projection, namedQueries, associationAliases, aliasName).evaluate(criteriaClosure)
	}

	def methodMissing(String name, args) {
		def arguments = args as Object[]

		// A closure as first argument marks an association block named after the missing method,
		// for example ufficio { eq('codice', 1) }.
		if (arguments.size() > 0 && arguments[0] instanceof Closure) {
			// Implicit join via associationName
			Closure criteriaClosure = arguments[0]
			// Prefixing with the current alias lets nested association blocks build chained paths
			// such as ufficio_12.ente.
			String associationPath = getAliasedPropertyName(name)

			if (associationAliases.containsKey(associationPath)) {
				String aliasName = associationAliases.get(associationPath)
				// The child shares this builder's junction and projections, so its restrictions
				// are combined exactly as the parent's own would be.
				new HibernateCriteriaBuilder(sessionFactory, criteria, junction, projections, namedQueries, associationAliases, aliasName).evaluate(criteriaClosure)
			} else {
				// The random suffix runs from 0 to 9999; for example, name ufficio can give alias
				// ufficio_4271.
				def aliasName = name + '_' + (int)(Math.random() * 10000)
				// This join uses Hibernate's default join type for createAlias.
				criteria.createAlias(associationPath, aliasName)

				// The alias is recorded before the child runs, so any later block naming the same
				// path reuses it instead of joining again.
				associationAliases.put(associationPath, aliasName)

				new HibernateCriteriaBuilder(sessionFactory, criteria, junction, projections, namedQueries, associationAliases, aliasName).evaluate(criteriaClosure)
			}
		} else {
			// A name that is neither an association block nor a named query does nothing, and the
			// call returns null.
			if (namedQueries.containsKey(name)) {
				// Cloning keeps the delegate change in evaluate from touching the closure stored
				// in the shared map.
				Closure namedQuery = namedQueries.get(name).clone() as Closure

				// The named query runs against this builder, so its restrictions join the current
				// junction and alias.
				evaluate(namedQuery, arguments)
			}
		}
	}

	private String getAliasedPropertyName(String propertyName) {
		// With alias ufficio_42, the name codice becomes ufficio_42.codice; with no alias it stays
		// codice.
		if (aliasName == null) {
			return propertyName
		} else {
			return aliasName + "." + propertyName
		}
	}
}
