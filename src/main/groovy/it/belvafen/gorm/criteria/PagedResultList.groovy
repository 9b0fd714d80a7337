/*
 * One page of results, copied into a list, plus the unpaged total count.
 */
package it.belvafen.gorm.criteria

class PagedResultList<T> extends ArrayList<T> {

    final int totalCount

    PagedResultList(List<T> list, int totalCount) {
        super(list)
        this.totalCount = totalCount
    }
}
