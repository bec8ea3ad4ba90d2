/*
 * An empty interface with no methods, so implementing it adds nothing.
 */
package me.drarevia.duaandazkar;

public interface CacheListener {
}
