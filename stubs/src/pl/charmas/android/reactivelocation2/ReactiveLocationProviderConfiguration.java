// Stand-in for ReactiveLocation's ReactiveLocationProviderConfiguration.
package pl.charmas.android.reactivelocation2;

public class ReactiveLocationProviderConfiguration {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /** Android's LocationManager needs no Play services connection, so nothing is ever suspended. */
        public Builder setRetryOnConnectionSuspended(boolean retry) {
            return this;
        }

        public ReactiveLocationProviderConfiguration build() {
            return new ReactiveLocationProviderConfiguration();
        }
    }
}
