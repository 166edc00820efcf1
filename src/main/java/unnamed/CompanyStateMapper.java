package unnamed;

import org.json.JSONObject;

/** Kind 1 maps a companyStates key to its entry; a non-object entry throws JSONException. */
public final class CompanyStateMapper implements UnaryFunction {
    public final int kind;
    public final JSONObject companyStates;

    public CompanyStateMapper(int kind, JSONObject companyStates) {
        this.kind = kind;
        this.companyStates = companyStates;
    }

    @Override
    public Object invoke(Object key) {
        try {
            return this.companyStates.getJSONObject((String) key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
