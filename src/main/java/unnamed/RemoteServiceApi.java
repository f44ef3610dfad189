package unnamed;

/** The remote service interface that RemoteServiceProxy speaks for; none of its calls is made here. */
public interface RemoteServiceApi {
}
