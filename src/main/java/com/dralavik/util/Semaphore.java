/*
 * A counting semaphore built on the object's monitor, with the count capped at m_maxcount. p waits
 * until the count is positive and then takes one. v gives one back, dropping any release that
 * would pass the cap, and wakes one waiter. p2 acts like p but keeps waiting through interrupts.
 */
package com.dralavik.util;

public class Semaphore extends Object
{
    int m_count;
    int m_maxcount;
    
    public Semaphore(int sValue, int mValue)
    {
        m_count = sValue;
        m_maxcount = mValue;
    }
    
    public int getCount()
    {
        return m_count;
    }

    public int getMax()
    {
        return m_maxcount;
    }

    public void setCount(int sValue)
    {
        // Clamps the count to the maximum; with max 1, setCount(5) gives 1.
        m_count = Math.min(m_maxcount, sValue);
    }
    
    public synchronized void p()
        throws InterruptedException
    {        
        while (m_count == 0)
        {
            wait();
        }
        m_count--;
    }
    
    public synchronized void v()
    {
        // A release beyond the cap is dropped, so with max 1, two v calls leave the count at 1.
        if (m_count < m_maxcount)
            m_count++;
        notify();
    }
    
    public synchronized void p2()
        throws InterruptedException
    {        
        while (m_count == 0) 
        {
	    // Any exception from wait, including an interrupt, is swallowed and waiting resumes.
	    try 
	    {
		wait();
	    }
	    catch (Exception e) {}
        }
        m_count--;
    }
}
