package unnamed;

public interface DataSourceFactory {
   StreamSource createDataSource();
}
