/*
 * Declares an empty package-private class holding no fields or methods.
 */
package com.dralavik.fs.logging;

class LoggerClosure {
}
