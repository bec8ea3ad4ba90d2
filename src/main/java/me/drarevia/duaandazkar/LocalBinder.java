/*
 * Hands the wrapped service object back to a client through getService.
 */
package me.drarevia.duaandazkar;

public class LocalBinder<T> extends android.os.Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}
	public T getService() {
		return service;
	}
}
