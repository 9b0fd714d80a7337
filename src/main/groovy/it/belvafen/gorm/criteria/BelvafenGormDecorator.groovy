/*
 * Adds GORM-style persistence methods to every Hibernate-mapped class annotated with @Entity by
 * installing closures on each class's metaClass. The no-argument decorate walks the session
 * factory's class metadata and passes each entity to the per-class decorate. The per-class
 * decorate parses the class's named queries once, then captures them, the session factory and the
 * identifier type in every closure it installs. Static methods cover criteria, named and dynamic
 * finders, HQL execution, get, load, list and count, while lock, save and delete become instance
 * methods. Every closure asks for the current session only when it is called, so a bound Hibernate
 * session must exist at that point.
 */
package it.belvafen.gorm.criteria

import it.belvafen.gorm.boot.BelvafenGormProperties
import it.belvafen.gorm.criteria.hibernate.CoerceUtils
import it.belvafen.gorm.criteria.hibernate.HibernateCriteriaDecoration
import it.belvafen.gorm.criteria.hibernate.HibernateDynamicMethodBuilder
import it.belvafen.gorm.criteria.hibernate.NamedQueriesParser
import org.hibernate.LockMode
import org.hibernate.Query
import org.hibernate.SessionFactory
import org.hibernate.metadata.ClassMetadata

import javax.persistence.Entity

/**
 * Holds the session factory and flush settings that every installed closure reads.
 */
class BelvafenGormDecorator {

    private final SessionFactory        sessionFactory
    private final BelvafenGormProperties belvafenGormProperties

    public BelvafenGormDecorator(SessionFactory sessionFactory, BelvafenGormProperties belvafenGormProperties) {
        this.sessionFactory = sessionFactory
        this.belvafenGormProperties = belvafenGormProperties
    }

    public void decorate() {
        Map metadataMap = sessionFactory.getMetamodel().entityPersisters()
        for (ClassMetadata metadata : metadataMap.values()) {
            Class persistentClass = metadata.getMappedClass()

            // considero solo le classi entity mappate come entity
            if (persistentClass.getAnnotation(Entity.class) == null) {
                // Mapped classes without the JPA Entity annotation keep their metaClass untouched.
                continue
            }

            decorate(metadata, persistentClass)
        }
    }

    public void decorate(ClassMetadata classMetadata, Class<?> persistentClass) {
        // True only when the identifier's Java type is exactly Long, in which case get and load
        // pass incoming ids through coerceId.
        Boolean  coerceToLong = classMetadata.identifierType.getReturnedClass().equals(Long)
        // Parsed once per class, the same map backs createCriteria, methodMissing, list and count.
        Map  namedQueries = new NamedQueriesParser().parse(persistentClass)

        // Estendiamo le classi persistenti con i metodi statici createCriteria e methodMissing per il builder dinamico
        persistentClass.metaClass.'static'.createCriteria = {
            new HibernateCriteriaDecoration(sessionFactory, persistentClass, namedQueries)
        }

        // il methodMissing="metodo statico" deve sia gestire le named queries che il builder dinamico
        // se il nome e' una named query la si delega a HibernateCriteriaDecoration
        persistentClass.metaClass.'static'.methodMissing = { String name, args ->
            if (namedQueries.containsKey(name)) {
                // Any undefined static call lands here: names found in the named-query map run
                // that query, and every other name goes to the dynamic method builder.
                new HibernateCriteriaDecoration(sessionFactory, persistentClass, namedQueries).namedQuery(name, args)
            } else {
                new HibernateDynamicMethodBuilder(sessionFactory, persistentClass).evaluate(name, args)
            }
        }

        // Executing queries:
        persistentClass.metaClass.'static'.executeQuery = { String hql, Map params = [:], Map maxOffset = [:] ->
                Query query = sessionFactory.getCurrentSession().createQuery(hql)
                for (String key : params.keySet()) {
                    // In this variant each map key is bound as a named HQL parameter.
                    def value = params[key]

                    // i parametri di tipo GString vengono convertiti in String
                    if (value instanceof GString) {
                        // Converted so Hibernate receives a String rather than a GString.
                        value = value.toString()
                    }
                    // Collection values are bound as parameter lists, as an "in (:ids)" clause
                    // needs.
                    if (value instanceof Collection) {
                        query.setParameterList(key, value)
                    } else {
                        query.setParameter(key, value)
                    }
                }
                if (maxOffset.containsKey("max")) {
                    // Both max and offset are optional, and a missing key leaves the query unpaged
                    // on that side. Values go through CoerceUtils.coerceToInt.
                    query.setMaxResults(CoerceUtils.coerceToInt(maxOffset.get("max")))
                }
                if (maxOffset.containsKey("offset")) {
                    query.setFirstResult(CoerceUtils.coerceToInt(maxOffset.get("offset")))
                }
                query.list()
        }

        // Positional variant in which list items bind to parameter indexes 0, 1, 2 and so on in
        // order. Collection values are not expanded into parameter lists here.
        persistentClass.metaClass.'static'.executeQuery = { String hql, List params = [], Map maxOffset = [:] ->
            Query query = sessionFactory.getCurrentSession().createQuery(hql)
            int i = 0
            for (value in params) {
                // le collezioni si usano solo con il map
                query.setParameter(i, CoerceUtils.coerceToStringIfNeeded(value))
                i++
            }
            if (maxOffset.containsKey("max")) {
                query.setMaxResults(CoerceUtils.coerceToInt(maxOffset.get("max")))
            }
            if (maxOffset.containsKey("offset")) {
                query.setFirstResult(CoerceUtils.coerceToInt(maxOffset.get("offset")))
            }
            query.list()
        }

        // get: ritorna l'oggetto persistente, se esiste
        persistentClass.metaClass.'static'.get = { Serializable id ->
            if (id == null) {
                // A null id yields null without touching the session.
                return null
            }
            sessionFactory.getCurrentSession().get(persistentClass, coerceId(coerceToLong, id))
        }

        // load: ritorna l'oggetto proxy; l'utilizzo di una proprietà ne causa la selezione
        persistentClass.metaClass.'static'.load = { Serializable id ->
            if (id == null) {
                // As in get, a null id short-circuits; otherwise Hibernate's load returns a proxy.
                return null
            }
            sessionFactory.getCurrentSession().load(persistentClass, coerceId(coerceToLong, id))
        }
        // list: esegue la list dei criteria con i parametri indicati
        persistentClass.metaClass.'static'.list = { Map params = [:] ->
            new HibernateCriteriaDecoration(sessionFactory, persistentClass, namedQueries).list(params)
        }
        /**
         * Returns the total number of instances of this class
         * @return The total number
         */
        persistentClass.metaClass.'static'.count = { Object arg = null ->
            new HibernateCriteriaDecoration(sessionFactory, persistentClass, namedQueries).count()
        }
        // Add the 'lock' instance method to classes
        persistentClass.metaClass.lock = {  ->
            sessionFactory.getCurrentSession().lock(delegate, LockMode.PESSIMISTIC_WRITE)
        }
        // Aggiungiamo il metodo save alla classe
        persistentClass.metaClass.save = { Map params = [:] ->
            sessionFactory.getCurrentSession().save(delegate)
            if (params.flush || belvafenGormProperties.flushOnSave) {
                // The flush runs when the caller passes flush: true or flushOnSave is set. The
                // closure then returns the same instance, so calls can chain.
                sessionFactory.getCurrentSession().flush()
            }
            delegate
        }
        // Aggiungiamo il metodo delete alla classe
        persistentClass.metaClass.delete = { Map params = [:] ->
            // si cancella solo se l'oggetto e' associato alla sessione
            if (sessionFactory.getCurrentSession().contains(delegate))  {
                // Objects not held by the current session are skipped without error and returned
                // unchanged.
                sessionFactory.getCurrentSession().delete(delegate)
                // The flush rule matches save, so flushOnSave also governs deletes.
                if (params.flush || belvafenGormProperties.flushOnSave) {
                    sessionFactory.getCurrentSession().flush()
                }
            }
            delegate
        }
    }

    /**
     * Returns the id unchanged unless the class has a Long identifier, in which case
     * CoerceUtils.coerceToLong converts it before get or load use it.
     */
    private Serializable coerceId(boolean coerceToLong, Serializable id) {
        coerceToLong ?  CoerceUtils.coerceToLong(id) : id
    }
}
