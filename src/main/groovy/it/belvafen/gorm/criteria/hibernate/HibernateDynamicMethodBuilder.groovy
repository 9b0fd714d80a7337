/*
 * Turns a dynamic finder name such as findByNameAndAge into a Hibernate Criteria query on one
 * persistent class and runs it. The constructor gathers the class's mapped property names,
 * including the identifier or the parts of a composite identifier, into a regex alternation.
 * evaluate strips the findBy, countBy or findAllBy prefix, tokenize splits the rest into Token
 * objects, each Token builds one Criterion from the call arguments, and tokenToCriterion joins
 * them into one junction. A Map argument can then set paging, ordering and fetch options before
 * the query runs. Every evaluate adds to the same Criteria held in a field, so a second call on
 * one builder adds its restrictions to those of the first.
 */
package it.belvafen.gorm.criteria.hibernate

import groovy.transform.CompileStatic

import java.lang.reflect.Field
import java.util.regex.Matcher

import org.hibernate.Criteria
import org.hibernate.FetchMode
import org.hibernate.SessionFactory
import org.hibernate.criterion.CriteriaSpecification
import org.hibernate.criterion.Criterion
import org.hibernate.criterion.Junction
import org.hibernate.criterion.Order
import org.hibernate.criterion.Projections
import org.hibernate.criterion.Restrictions
import org.hibernate.metadata.ClassMetadata
import org.hibernate.type.CompositeType

/**
 * Costruisce ed esegue i metodi dinamici (findBy, countBy, findAllBy) tramite i Criteria di hibernate.
 */
@CompileStatic
class HibernateDynamicMethodBuilder {

    private static final String FIND_BY = "findBy"
    private static final String COUNT_BY = "countBy"
    private static final String FIND_ALL_BY = "findAllBy"

    /**
     * Each name matches at most one entry, since "findAllBy" does not start with "findBy".
     */
    private static final List<String> DYNAMIC_METHODS = [FIND_BY, COUNT_BY, FIND_ALL_BY]

    private final SessionFactory sessionFactory
    private final Class persistentClass
    /**
     * Shared by every evaluate call, so restrictions, orders and limits pile up on it.
     */
    private final Criteria criteria
    /**
     * Regex alternation of capitalized property names, e.g. "NameCode|Name|Age" for the properties
     * name, nameCode and age.
     */
    private final String capitalizedProperties

    HibernateDynamicMethodBuilder(SessionFactory sessionFactory, Class persistentClass) {
        // Needs a session bound to the current context, because getCurrentSession is called before
        // anything else.
        this(sessionFactory, persistentClass, sessionFactory.getCurrentSession().createCriteria(persistentClass))
    }

    HibernateDynamicMethodBuilder(SessionFactory sessionFactory, Class persistentClass, Criteria criteria) {
        this.persistentClass = persistentClass
        this.sessionFactory  = sessionFactory
        this.criteria        = criteria

        ClassMetadata classMetadata = sessionFactory.getClassMetadata(persistentClass)

        List<String> propertyNames = classMetadata.propertyNames.toList()

        // Hibernate's propertyNames leaves out the identifier, so it is appended here so that
        // names like findById can be parsed.
        if (classMetadata.identifierPropertyName != null) {
            propertyNames << classMetadata.identifierPropertyName
        } else if (classMetadata.identifierType instanceof CompositeType) {
            String[] props = (classMetadata.identifierType as CompositeType).propertyNames

            if (props != null) {
                for (String prop : props) {
                    propertyNames.add(prop)
                }
            }
        }

        // Reverse lexical order puts a name before any other name that is its prefix, so the
        // alternation tries the longer one first. With Name and NameCode the pattern is
        // "NameCode|Name", and findByNameCode matches the whole property instead of stopping at
        // "Name".
        capitalizedProperties = propertyNames.collect { String it -> it.capitalize() }.sort().reverse().join("|")
    }

    /**
     * Checks only the prefix; the rest of the name is not validated until tokenize runs.
     */
    static boolean isDynamicFinder(String methodName) {
        for (String methodType : DYNAMIC_METHODS) {
            if (methodName.startsWith(methodType)) {
                return true
            }
        }
        return false
    }

    Object evaluate(String methodName, Object... args) {
        for (String methodType : DYNAMIC_METHODS) {
            if (methodName.startsWith(methodType)) {
                // The matched prefix constant is passed on, and the switch in the three-argument
                // evaluate compares against it.
                return evaluate(methodType, methodName, args)
            }
        }

        throw new UnsupportedOperationException("Belvafen GORM non supporta il metodo dinamico: '$methodName'.")
    }

    Object evaluate(String type, String methodName, Object... args) {
        // For findAllByNameLikeOrAge the type is findAllBy and normalized is "NameLikeOrAge".
        String normalized = methodName.substring(type.length())

        List<Token> tokens = tokenize(persistentClass, capitalizedProperties, normalized)

        // Reversed so that the last call argument, where the options Map goes, sits at index 0.
        // That is where the options check below reads it once the tokens have taken their values.
        List arguments = Arrays.asList(args).reverse()

        // aggiungo i criterion
        criteria.add(tokenToCriterion(tokens, arguments))

        int offset = 0
        boolean distinctRootEntity = false

        // controllo se sono stati specificati degli argomenti per max results etc
        if (!arguments.isEmpty()) {
            // Only the first remaining element is looked at, and it is ignored unless it is a Map.
            def arg = arguments.first()

            if (arg instanceof Map) {
                Map params = arg

                if (params.containsKey("max")) {
                    criteria.setMaxResults(CoerceUtils.coerceToInt(params.get("max")))
                }

                if (params.containsKey("offset")) {
                    offset = CoerceUtils.coerceToInt(params.get("offset"))
                    criteria.setFirstResult(offset)
                }

                // Ordering is added only when both sort and order are present; any order value
                // other than "asc", in any case, gives descending.
                if (params.containsKey("sort") && params.containsKey("order")) {
                    if ((params.get("order") as String).toLowerCase().equals("asc")) {
                        criteria.addOrder(Order.asc(CoerceUtils.coerceToString(params.get("sort"))))
                    } else {
                        criteria.addOrder(Order.desc(CoerceUtils.coerceToString(params.get("sort"))))
                    }
                }

                /**
                 * L'utilizzo del ResultDistinctRoot comporta che:
                 *     1) non si debba utilizzare il limit in hql
                 *     2) si debbano recuperare tutti i risultati per applicare correttamente il distinct
                 */
                if (params.containsKey("fetch")) {
                    // The fetch map goes from property name to mode. Only "eager" or "join", in
                    // any case, switch that property to a join fetch; other values are ignored.
                    Map fetchMap = params.get("fetch") as Map

                    for (def propertyName : fetchMap.keySet()) {
                        String fetchType = fetchMap.get(propertyName)

                        if ("eager".equals(fetchType.toLowerCase()) || "join".equals(fetchType.toLowerCase())) {
                            criteria.setFetchMode(CoerceUtils.coerceToString(propertyName), FetchMode.JOIN)
                            criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
                            distinctRootEntity = true
                        }
                    }
                }
            }
        }

        switch (type) {
            case FIND_BY:
                // scorciatoia per fare: max: 1
                if (!distinctRootEntity) {
                    // With no join fetch the query is cut to one row at the given offset,
                    // replacing any max from the options. With a join fetch every row is loaded so
                    // the distinct transformer can merge duplicated roots, and the first of those
                    // is returned.
                    criteria.setMaxResults(1)
                    criteria.setFirstResult(offset)
                }

                List results = criteria.list()

                // No match gives null, not an exception.
                if (results.size() > 0) {
                    return results.get(0)
                } else {
                    return null
                }
            case COUNT_BY:
                // rowCount turns the query into one count row, so get(0) is the number of matches.
                criteria.setProjection(Projections.rowCount())
                return criteria.list().get(0)
            case FIND_ALL_BY:
                return criteria.list()
        }

        throw new UnsupportedOperationException("Belvafen GORM non supporta il metodo dinamico: '$type'.")
    }

    /**
     * Tokens build their criteria in order, each taking its values from arguments as it goes, so
     * token order must follow argument order. The junction type comes only from the first token,
     * which holds because tokenize rejects names that mix And and Or. A single token with no
     * junction is wrapped in a conjunction. Example: NameAndAge with ("x", 3) gives and(name =
     * "x", age = 3).
     */
    private Criterion tokenToCriterion(List<Token> tokens, List arguments) {
        List<Criterion> criterions = []

        for (Token token : tokens) {
            criterions << token.getCriterion(arguments)
        }

        Junction junction = tokens[0].getJunction()

        if (junction == null) {
            junction = Restrictions.conjunction()
        }

        for (Criterion criterion : criterions) {
            junction.add(criterion)
        }

        return junction
    }

    /**
     * Each successive regex match of property name, optional Not, optional operator and optional
     * And/Or becomes one Token. For example, "AgeGreaterThanOrNameIsNull" yields (Age,
     * GreaterThan, Or) and (Name, IsNull, no junction).
     */
    static List<Token> tokenize(Class persistentClass, String propertyNames, String normalized) {
        // scompone il nome del metodo in: proprieta', Not opzionale, operatore opzionale e junction opzionale
        Matcher matcher = normalized =~ "($propertyNames)(Not)?(LessThanEquals|LessThan|GreaterThanEquals|GreaterThan|Between|Like|Ilike|IsNotNull|IsNull|Equal|InList)?(And|Or)?"

        List<Token> tokens = []
        String matched = ''
        for (int i = 0; i < matcher.size(); i++) {
            List match = (List) matcher[i]

            String matchString = match[0]
            matched += matchString

            String proprieta  = match[1] as String
            String not        = match[2] as String
            // With no operator the token means equality.
            String operatore  = match[3] ? match[3] as String : "Equal"
            String junction   = match[4] as String

            tokens << new Token(persistentClass, matchString, proprieta, not, operatore, junction)
        }

        // Every part of the name must match a property, or restrictions would be silently dropped.
        if (tokens.isEmpty() || matched != normalized) {
            throw new IllegalArgumentException("Non è possibile processare il metodo dinamico: ${normalized}")
        }

        // recupero il numero di token che hanno 'And' come junction
        int countAnd = tokens.count { it.isConjunction() }.intValue()
        // recupero il numero di token che hanno 'Or' come junction
        int countOr = tokens.count { it.isDisjunction() }.intValue()

        // NameAndAgeOrCode has one And token and one Or token, so it is rejected here.
        if (countAnd > 0 && countOr > 0) {
            throw new IllegalArgumentException("Non è possibile mischiare 'And' e 'Or' nei metodi findAllBy*")
        }

        return tokens
    }

    /**
     * One parsed piece of the method name. It holds the uncapitalized property name, the operator,
     * a negation flag and the trailing junction, and turns them into a Criterion.
     */
    static class Token {
        final String propertyName
        final String operator
        private final String junction
        private final boolean negate
        private final String fullToken
        private final Class persistentClass

        Token(Class persistentClass, String fullToken, String propertyName, String negate, String operator, String junction) {
            this.persistentClass = persistentClass
            this.fullToken = fullToken
            this.propertyName = propertyName.uncapitalize()
            this.operator = operator
            this.junction = junction
            // The Not group captures text only when it is present, so a non-null value means
            // negation.
            this.negate = negate != null
        }

        Criterion getCriterion(List arguments) {
            Criterion criterion = operatorToCriterion(arguments)

            if (negate) {
                return negate(criterion)
            } else {
                return criterion
            }
        }

        /**
         * Returns a new, empty junction on each call, or null for a token with no trailing And/Or,
         * which is normally the last one.
         */
        Junction getJunction() {
            if (junction == 'Or') {
                return Restrictions.or()
            } else if (junction == 'And') {
                return Restrictions.and()
            } else {
                return null
            }
        }

        boolean isNegation() {
            return negate
        }

        boolean isConjunction() {
            return junction == 'And'
        }

        boolean isDisjunction() {
            return junction == 'Or'
        }

        /**
         * Each operator takes as many arguments as it needs: none for IsNull and IsNotNull, two
         * for Between (lower bound, then upper), and one for the others. Ilike is a like match
         * with case ignored, and InList treats its argument as a collection.
         */
        private Criterion operatorToCriterion(List arguments) {
            switch (operator) {
                case "Equal":
                    return Restrictions.eq(propertyName, pop(arguments, propertyName))
                case "LessThan":
                    return Restrictions.lt(propertyName, pop(arguments, propertyName))
                case "LessThanEquals":
                    return Restrictions.le(propertyName, pop(arguments, propertyName))
                case "GreaterThan":
                    return Restrictions.gt(propertyName, pop(arguments, propertyName))
                case "GreaterThanEquals":
                    return Restrictions.ge(propertyName, pop(arguments, propertyName))
                case "Between":
                    return Restrictions.between(propertyName, pop(arguments, propertyName), pop(arguments, propertyName))
                case "Like":
                    return Restrictions.like(propertyName, pop(arguments, propertyName))
                case "Ilike":
                    return Restrictions.like(propertyName, pop(arguments, propertyName)).ignoreCase()
                case "IsNotNull":
                    return Restrictions.isNotNull(propertyName)
                case "IsNull":
                    return Restrictions.isNull(propertyName)
                case "InList":
                    return Restrictions.in(propertyName, pop(arguments, propertyName) as Collection)
                default:
                    throw new IllegalArgumentException("Non è possibile processare l'operatore: ${fullToken}")
            }
        }

        /**
         * Questa funzione è utilizzata per recuperare il valore specificato nel criterio, e
         * dato che in alcuni casi il parametro passato nel criterio non ha lo stesso tipo del
         * campo del mapping delle proprietà, allora provvedo ad adattare i tipi a quelli
         * della mappatura.
         *
         * Ad esempio:
         *  findBy<NomeProprietà>(1)       // il tipo di default assegnato da groovy all'1 e' Integer
         *                                 //   mentre lui la proprieta in realta la gestisce come id
         */
        private Object pop(List arguments, String propertyName) {
            // The arguments are reversed, so the last element is the first call argument not yet taken.
            def value = arguments.removeLast()

            // An InList collection is adapted element by element.
            if (value instanceof Collection) {
                return value.collect { coerce(it, propertyName) }
            }
            return coerce(value, propertyName)
        }

        private Object coerce(Object value, String propertyName) {
            // A null argument is returned as is, with no field lookup.
            if (null == value) {
                return null
            }

            // codice per i long
            Field field = getDeclaredField(persistentClass, propertyName)

            // The field type, not the argument type, decides the result. For example, findById(1)
            // on a Long id turns Integer 1 into Long 1.
            if (field.type == Long || field.type == long.class) {
                return CoerceUtils.coerceToLong(value)
            }

            // codice per gli interi
            if (field.type == Integer || field.type == int.class) {
                return CoerceUtils.coerceToInt(value)
            }

            // Values of other types, such as strings or dates, pass through unchanged.
            return value
        }

        private Criterion negate(Criterion criterion) {
            return Restrictions.not(criterion)
        }

        /**
         * Looks in the class and then up through its superclasses, so properties inherited from a
         * parent class are found.
         */
        private Field getDeclaredField(Class clazz, String propertyName) {
            Field field = null
            try {
                field = clazz.getDeclaredField(propertyName)
            } catch (NoSuchFieldException e) {
                field = getDeclaredField(clazz.getSuperclass(), propertyName)
            }
            return field
        }
    }
}
