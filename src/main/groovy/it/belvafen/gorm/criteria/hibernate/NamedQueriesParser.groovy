/*
 * Reads an entity's static namedQueries closure, GORM style:
 *     static namedQueries = { byName { String n -> eq('name', n) } }
 * and returns a map from each inner method name to its criteria closure. The parser is the
 * closure's only delegate, so every call inside it lands in methodMissing. A class without
 * namedQueries gives an empty map.
 */
package it.belvafen.gorm.criteria.hibernate

class NamedQueriesParser {
    private final Map<String, Closure> namedQueries = [:]

    Map<String, Closure> parse(Class persistentClass) {
        MetaProperty property = persistentClass.metaClass.getMetaProperty('namedQueries')
        if (property != null) {
            // Cloned so that the class's own closure keeps its delegate.
            Closure definition = (property.getProperty(persistentClass) as Closure).clone() as Closure
            definition.resolveStrategy = Closure.DELEGATE_ONLY
            definition.delegate = this
            definition()
        }
        return namedQueries
    }

    def methodMissing(String name, args) {
        namedQueries.put(name, (args as Object[])[0] as Closure)
    }
}
