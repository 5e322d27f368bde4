import com.d2002.repository.annotation.RepositoryClass;
import com.d2002.repository.annotation.RepositoryUID;

/**
 * A user's repository class in the default package: RepositoryManagerTest reaches it by name.
 */
@RepositoryClass(local = true, indexes = { "name" }, name = "Wagon", communityClassName = "Car")
public class Car
{
	@RepositoryUID
	public String uid;
	public String name;
}
