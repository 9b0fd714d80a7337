/*
 * Declares the criteria query operations a decorated target must offer: lists with an optional
 * params map and criteria closure, single-result get, distinct lists, a Hibernate scroll cursor
 * and counts.
 */
package it.belvafen.gorm.criteria

import org.hibernate.ScrollableResults

/**
 * interfaccia dei metodi di interrogazione tramite criteria
 *
 */
public interface GormCriteriaDecoration {

    List<?> list()

    List<?> list(Map params)

    List<?> list(Closure criteriaClosure)

    List<?> list(Map params, Closure criteriaClosure)

    def get(Closure criteriaClosure)

    def get()

    List<?> listDistinct(Closure criteriaClosure)

    ScrollableResults scroll(Closure criteriaClosure)

    long count()

    long count(Closure criteriaClosure)
}
