package example;

import com.d2002.misc.DefaultName;
import com.d2002.repository.annotation.RepositoryClass;
import com.d2002.repository.annotation.RepositoryUID;

/**
 * A user's own repository class, outside com.d2002: the README example and RepositoryManagerTest store it.
 */
@RepositoryClass(local = true, indexes = { "name", "speed" }, name = "Loco", communityClassName = "example.Loco")
public class Loco
{
	@RepositoryUID
	public String uid;
	@DefaultName
	public String name;
	public int speed;

	public Loco()
	{
	}

	public Loco(String uid, String name, int speed)
	{
		this.uid = uid;
		this.name = name;
		this.speed = speed;
	}
}
