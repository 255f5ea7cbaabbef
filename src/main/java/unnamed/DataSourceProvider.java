/*
 * A ValueSource that also exposes its DataSource.
 */
package unnamed;

public interface DataSourceProvider extends ValueSource {
    DataSource getDataSource();
}
