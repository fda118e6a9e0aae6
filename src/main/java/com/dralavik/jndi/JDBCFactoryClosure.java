/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dralavik.jndi;

class JDBCFactoryClosure
{
}
