/*
 * Finds every match of each SearchPattern in a byte buffer and stores the start offsets in the
 * pattern's hit list. For each pattern it builds a per-byte last-occurrence table, a chain of
 * earlier occurrences, and Morris-Pratt and KMP shift tables. It then samples the buffer once
 * every patternLength bytes, aligns the pattern to each occurrence of the sampled byte, and
 * verifies the alignment with attempt. A wall of already verified text and the KMP shift let it
 * skip comparisons and alignments.
 */
package com.dralavik.util;

import java.util.Vector;

public class SearchUtility
{

    public SearchUtility()
    {
    }

    // Finds every occurrence of each pattern in the first bufferLength bytes
    // of buffer (KMP skip search) and stores the start offsets in its hit list.
    public static void kmpsSearch(Vector vector, byte buffer[], int bufferLength)
    {
        // One scratch array is shared across patterns and grows in steps of 1024 slots.
        int hits[] = new int[1024];
        for(int p = 0; p < vector.size(); p++)
        {
            SearchPattern searchpattern = (SearchPattern)vector.elementAt(p);
            byte pattern[] = searchpattern.m_pattern;
            // Patterns must be non-empty, because pattern[0] is read below.
            int patternLength = pattern.length;
            int lastOccurrence[] = new int[256];
            // prevOccurrence links each pattern index to the previous index that holds the same
            // byte. For abab, lastOccurrence gives a at 2 and b at 3, and prevOccurrence is
            // [-1,-1,0,1].
            int prevOccurrence[] = new int[patternLength + 1];
            int kmpNext[] = new int[patternLength + 1];
            int mpNext[] = new int[patternLength + 1];
            preMp(pattern, patternLength, mpNext);
            preKmp(pattern, patternLength, kmpNext);
            for(int c = 0; c < 256; c++)
                lastOccurrence[c] = -1;

            for(int k = 0; k < patternLength; k++)
                prevOccurrence[k] = -1;

            lastOccurrence[pattern[0] & 0xff] = 0;
            for(int k = 1; k < patternLength; k++)
            {
                prevOccurrence[k] = lastOccurrence[pattern[k] & 0xff];
                lastOccurrence[pattern[k] & 0xff] = k;
            }

            int hitCount = 0;
            int wall = 0;
            // This is the shortest period of the pattern. For abab, kmpNext[4] is 2, so the period
            // is 2 and the next match can start two bytes later at the earliest.
            int period = patternLength - kmpNext[patternLength];
            int scanPos = -1;
            // Samples the buffer at patternLength-1, 2*patternLength-1 and so on. Each window of
            // patternLength bytes covers exactly one sample, and samples whose byte does not occur
            // in the pattern are passed over.
            do
            {
                scanPos += patternLength;
            } while(scanPos < bufferLength && lastOccurrence[buffer[scanPos] & 0xff] < 0);
            if(scanPos < bufferLength)
            {
                int occurrence = lastOccurrence[buffer[scanPos] & 0xff];
                // Aligns the pattern so that its byte at index occurrence sits on the sample.
                int start = scanPos - occurrence;
                search:
                while(start <= bufferLength - patternLength)
                {
                    // wall is the end of text already verified for this alignment; attempt resumes
                    // comparing from there.
                    if(start > wall)
                        wall = start;
                    int matched = attempt(buffer, pattern, patternLength, start, wall);
                    wall = start + matched;
                    if(matched == patternLength)
                    {
                        if(hitCount == hits.length)
                        {
                            int grown[] = new int[hits.length + 1024];
                            System.arraycopy(hits, 0, grown, 0, hits.length);
                            hits = grown;
                        }
                        hits[hitCount++] = start;
                        // After a full match, the next alignment for the same sample is one period
                        // further to the right.
                        occurrence -= period;
                    } else
                    {
                        // On a mismatch, the previous index that holds the sampled byte gives the
                        // next alignment to the right.
                        occurrence = prevOccurrence[occurrence];
                    }
                    // Once the occurrence chain is used up, the scan moves to the next useful
                    // sample; the search ends at the end of the buffer.
                    if(occurrence < 0)
                    {
                        do
                        {
                            scanPos += patternLength;
                        } while(scanPos < bufferLength && lastOccurrence[buffer[scanPos] & 0xff] < 0);
                        if(scanPos >= bufferLength)
                            break;
                        occurrence = lastOccurrence[buffer[scanPos] & 0xff];
                    }
                    // This is the shift KMP would make after matched bytes, with kmpIndex bytes
                    // known to match at the new position. For matched equal to 0, kmpNext is -1
                    // and the shift is one byte.
                    int kmpStart = start + matched - kmpNext[matched];
                    int kmpIndex = kmpNext[matched];
                    start = scanPos - occurrence;
                    // Reconciles the sample-based start with the KMP shift. A start behind
                    // kmpStart is moved along the occurrence chain. A start past kmpStart but
                    // still inside the wall moves kmpStart along the Morris-Pratt chain. The loop
                    // ends when the two agree or when start lies past the wall.
                    while(start < kmpStart || kmpStart < start && start < wall)
                    {
                        if(start < kmpStart)
                        {
                            occurrence = prevOccurrence[occurrence];
                            if(occurrence < 0)
                            {
                                do
                                {
                                    scanPos += patternLength;
                                } while(scanPos < bufferLength && lastOccurrence[buffer[scanPos] & 0xff] < 0);
                                if(scanPos >= bufferLength)
                                    break search;
                                occurrence = lastOccurrence[buffer[scanPos] & 0xff];
                            }
                            start = scanPos - occurrence;
                            continue;
                        }
                        kmpStart += kmpIndex - mpNext[kmpIndex];
                        kmpIndex = mpNext[kmpIndex];
                    }
                }
            }

            // Each pattern gets an exactly sized copy of the scratch hits.
            searchpattern.m_hit_list = new int[hitCount];
            System.arraycopy(hits, 0, searchpattern.m_hit_list, 0, hitCount);
        }

    }

    /**
     * Counts the pattern bytes matched at start, beginning at index wall minus start and treating
     * the bytes before it as already matched. Returns patternLength on a full match.
     */
    private static int attempt(byte text[], byte pattern[], int patternLength, int start, int wall)
    {
        int k;
        for(k = wall - start; k < patternLength; k++)
            if(pattern[k] != text[start + k])
                break;

        return k;
    }

    /**
     * next[k] is the length of the longest proper border of the first k bytes, and -1 when k is 0.
     * For abab it is [-1,0,0,1,2], so next needs patternLength + 1 slots.
     */
    private static void preMp(byte pattern[], int patternLength, int next[])
    {
        int k = 0;
        next[0] = -1;
        int j = -1;
        while(k < patternLength)
        {
            for(; j > -1 && pattern[k] != pattern[j]; j = next[j]);
            k++;
            j++;
            next[k] = j;
        }
    }

    /**
     * Works like preMp, but when the byte after a border equals pattern[k] it takes next[j]
     * instead, which skips shifts bound to fail on the same byte. For abab it gives [-1,0,-1,0,2].
     */
    private static void preKmp(byte pattern[], int patternLength, int next[])
    {
        int k = 0;
        next[0] = -1;
        int j = -1;
        while(k < patternLength)
        {
            for(; j > -1 && pattern[k] != pattern[j]; j = next[j]);
            k++;
            j++;
            if(k < patternLength && pattern[k] == pattern[j])
                next[k] = next[j];
            else
                next[k] = j;
        }
    }
}
