/*
 * Callback set for ArtistUtil requests: a result, a failure, or nothing found.
 */
package fm.soundtracker.artist;

public interface OnArtistRequestListener<T> {

	public abstract void onSuccess(T result);

	public abstract void onError();
	public abstract void onNotFound();

}
