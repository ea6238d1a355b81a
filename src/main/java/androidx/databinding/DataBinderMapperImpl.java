package androidx.databinding;

/**
 * App-level mapper that the data binding compiler would generate: DataBindingUtil creates
 * "new DataBinderMapperImpl()" in this package, so the app must provide it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.garledor.weldania.DataBinderMapperImpl());
    }
}
