/*
 * Lombok-generated accessors hold one quoted segment's start, end and text.
 */
package com.lorrorix.lowcode.exp.domain;

import lombok.Data;

/**
 * 表达式中的一段引号内容：起止位置与内容
 */
@Data
public class SubStr {

    private int start;

    private int end;

    private String value;
}
