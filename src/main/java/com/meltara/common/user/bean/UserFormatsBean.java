package com.meltara.common.user.bean;

/**
 * A user's display formats, handed to IMemoryTableRow.fill and getAsString; the rows ignore it, so it holds nothing.
 */
public class UserFormatsBean
{
}
