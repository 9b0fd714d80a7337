/*
 * Criterion behind the criteria DSL's rlike: the property's column must match a regular
 * expression. The column is rendered through the criteria query, so aliases and association paths
 * work, and the regex is bound as a String parameter. It emits "regexp_like(column, ?)", which H2,
 * Oracle and MySQL 8 understand.
 */
package it.belvafen.gorm.criteria.hibernate

import org.hibernate.Criteria
import org.hibernate.criterion.CriteriaQuery
import org.hibernate.criterion.Criterion
import org.hibernate.engine.spi.TypedValue
import org.hibernate.type.StandardBasicTypes

class RlikeCriterion implements Criterion {
    private final String propertyName
    private final String value

    RlikeCriterion(String propertyName, String value) {
        this.propertyName = propertyName
        this.value = value
    }

    String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) {
        String column = criteriaQuery.getColumnsUsingProjection(criteria, propertyName)[0]
        return "regexp_like(" + column + ", ?)"
    }

    TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) {
        return [new TypedValue(StandardBasicTypes.STRING, value)] as TypedValue[]
    }
}
