/*
 * Cuts a PageInfo holding a whole result list down to one page, with page number and size taken
 * from a Search; null or empty input is returned unchanged, otherwise setPage rewrites the paging
 * fields and trims the list on the same object.
 */
package me.ixnetix.frame.webflux.page;

import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.stream.Collectors;

import me.ixnetix.frame.common.entity.Search;

public class PageUtil {

    // Applies in-memory paging from the search to a non-empty PageInfo holding the full list
    public static <T> PageInfo<T> page(Search search, PageInfo<T> page) {
        if (page == null || page.getList().size() == 0) {
            return page;
        }
        return setPage(search, page);
    }

    private static <T> PageInfo<T> setPage(Search search, PageInfo<T> page) {
        page.setPageNum(search.getCurrent());
        page.setPageSize(search.getSize());
        page.setSize(search.getSize());
        // Rows are zero-based: current 3 and size 10 give startRow 20 and endRow 29.
        page.setStartRow((long) (search.getCurrent() - 1) * search.getSize());
        page.setEndRow((long) search.getCurrent() * search.getSize() - 1L);
        int total = (int) page.getTotal();
        // Rounds up: total 25 with size 10 gives 3 pages.
        page.setPages(total % search.getSize() == 0 ? total / search.getSize() : total / search.getSize() + 1);
        page.setIsFirstPage(search.getCurrent() == 1);
        page.setIsLastPage(search.getCurrent() == page.getPages());
        page.setHasNextPage(search.getCurrent() < page.getPages());
        page.setHasPreviousPage(search.getCurrent() != 1);
        page.setPrePage(page.isHasPreviousPage() ? search.getCurrent() - 1 : 0);
        page.setNextPage(page.isHasNextPage() ? search.getCurrent() + 1 : 0);
        // Skipping past the end leaves an empty list.
        page.setList(page.getList().stream()
                .skip((long) (search.getCurrent() - 1) * search.getSize())
                .limit(search.getSize())
                .collect(Collectors.toList()));
        return page;

    }
}
