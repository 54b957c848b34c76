/*
 * Declares an empty class with no fields or methods.
 */
package com.lanvodor.eshop.utils;

public class MemoryIssue {
}
