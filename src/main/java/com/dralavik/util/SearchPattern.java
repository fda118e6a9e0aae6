/*
 * Holds one byte pattern and, after SearchUtility.kmpsSearch has run, the start offsets of its
 * matches in m_hit_list.
 */
package com.dralavik.util;

public class SearchPattern
{

    public SearchPattern(byte pattern[])
    {
        m_pattern = null;
        m_buf_start = 0;
        m_buf_end = 0;
        m_hit_list = null;
        m_counter = 0;
        m_pattern = pattern;
    }

    public byte m_pattern[];
    public int m_buf_start;
    public int m_buf_end;
    public int m_hit_list[];
    public int m_counter;
}
