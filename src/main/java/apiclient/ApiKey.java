/*
 * Value key over an api, its options and a scope string, created only through of because the
 * constructor is private. All fields are final, so the hash computed once in the constructor never
 * changes and hashCode just returns it.
 */
package apiclient;

/**
 * Identifies an API/options interface/scope tuple.
 */
public final class ApiKey {

	private final boolean isFrozen;

	private final f1.a_2 api;

	private final f1.a_2.d_2 options;

	private final String scopeKey;

	private final int hashValue;

	private ApiKey(f1.a_2 api, f1.a_2.d_2 options, String scopeKey) {
		this.isFrozen = false;
		this.api = api;
		this.options = options;
		this.scopeKey = scopeKey;
		// Built from the same three fields that equals compares pairwise with h1.n_2.a.
		this.hashValue = h1.n_2.b(this.api, this.options, this.scopeKey);
	}
	
	public static ApiKey of(f1.a_2 api, f1.a_2.d_2 options, String scopeKey) {
		return new ApiKey(api, options, scopeKey);
	}

	/**
	 * Returns the keys name.
	 */
	public final String getName() {
		return this.api.d();
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}
		if (!(o instanceof ApiKey)) {
			return false;
		}
		ApiKey that = (ApiKey) o;
		return h1.n_2.a(this.api, that.api) && h1.n_2.a(this.options, that.options)
				&& h1.n_2.a(this.scopeKey, that.scopeKey);
	}

	@Override
	public final int hashCode() {
		return this.hashValue;
	}

}
