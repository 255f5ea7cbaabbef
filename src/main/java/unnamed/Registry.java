package unnamed;

import java.util.HashMap;

/** Holds models by key (AndroidX's ViewModelStore). */
public final class Registry {
    public final HashMap<String, Model> map = new HashMap<>();
}
