package com.dralavik.sql.sproc;

import java.io.Serializable;

/**
 Describes the <code>NULL</code> values.
 */
public final class DbDefines implements Serializable {

	/** <code>NULL</code> <code>DATE</code> in database. */
	public static final long NULLDBDATE	    = -1000;
	/** <code>NULL</code> time stamp in database. */
	public static final long NULLDBTIMESTAMP= -1000;
	/** <code>NULL</code> <code>INT</code> in database. */
	public static final int  NULLINTEGER= -1;
	/** <code>NULL</code> <code>LONG</code> in database. */
	public static final long NULLBIGINT	    = -1;
	/** <code>NULL</code> <code>SMALLINT</code> in database. */
	public static final short  NULLSMALLINT= -1;
	/** <code>NULL</code> <code>TINYINT</code> in database. */
	public static final byte  NULLTINYINT= -1;
	/** <code>NULL</code> <code>FLOAT</code> in database. */
    public static final float  NULLFLOAT = -1;
    /** <code>NULL</code> <code>DOUBLE</code> in database. */
    public static final double NULLDOUBLE = -1;
	
}
