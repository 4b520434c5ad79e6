package sbgc.object;

/**
 * List item of an id and a name; combo boxes show the name.
 */
public class Sprav {
	private Integer id = null;
	private String name = null;
	
	public Sprav() {
	}
	
	public Sprav(Integer id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
