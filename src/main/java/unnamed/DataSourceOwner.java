package unnamed;

/** Gives access to a DataSource. */
public interface DataSourceOwner {
    DataSource getDataSource();
}
