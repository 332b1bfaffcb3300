/*
 * Paging input: current is the one-based page number, defaulting to page 1 of size 10.
 */
package me.ixnetix.frame.common.entity;

import lombok.Data;

/**
 * 分页查询条件
 */
@Data
public class Search {

    private int current = 1;
    private int size = 10;
}
