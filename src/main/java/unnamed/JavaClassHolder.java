package unnamed;

/** Stands for a declaration container backed by a Java class. */
public interface JavaClassHolder {
}
