// Stands in for the Android support library: Loader (obfuscated e); every e is also an android.content.Loader.
package android.support.v4.content;

public interface e<D> {
	// getId
	int j();
}
