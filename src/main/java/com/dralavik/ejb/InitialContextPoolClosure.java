/*
 * Declares an empty package-private class with no members.
 */
package com.dralavik.ejb;

class InitialContextPoolClosure {
}
