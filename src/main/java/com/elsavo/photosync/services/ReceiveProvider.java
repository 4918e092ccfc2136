/*
 * Declares an empty class with no fields or methods.
 */
package com.elsavo.photosync.services;

public class ReceiveProvider {
}
