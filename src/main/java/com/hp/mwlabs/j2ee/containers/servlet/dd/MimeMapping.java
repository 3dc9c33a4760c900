package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * The MimeMapping class represents the information contained in a J2EE web
 * deployment descriptor's &lt;mime-mapping&gt; tag.  It defines the
 * relationship between an extension and a MIME type.
 */
public class MimeMapping
	extends AbstractDeploymentEntity
	implements KeyedObject
{
	/**
	 * A MIME mapping is keyed by its extension. Neither the extension nor the type is validated.
	 */
	public static final String CLASS = MimeMapping.class.getName();
	private String m_extension = null;
	private String m_type = null;
	/**
	 * This public contructor creates a MIME mapping instance and
	 * associates it with a particular deployment descriptor.
	 * @param deploymentDescriptor the parent of this MIME mapping or null
	 */
	public MimeMapping(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
	}
	/**
	 * This public method sets the extension associated with this MIME
	 * mapping.
	 * @param extension the extension associated with this MIME mapping
	 */
	public void setExtension(String extension) {
		// Null or empty values are accepted here. A null extension cannot be stored, because
		// Hashtable rejects null keys.
		m_extension = extension;
	}
	/**
	 * This public method returns the extension associated with this MIME
	 * mapping.
	 * @return the extension associated with this MIME mapping
	 */
	public String getExtension() {
		return m_extension;
	}
	/**
	 * This public method returns the key by which this object should be
	 * stored in a keyed object store.
	 * @return the key for this object
	 */
	public String getKey() {
		// Changing the extension after the mapping is stored changes the key reported by keys()
		// but not the table entry.
		return getExtension();
	}
	/**
	 * This public method sets the MIME type associated with this MIME
	 * mapping.
	 * @param type the MIME type associated with this MIME mapping
	 */
	public void setType(String type) {
		m_type = type;
	}
	/**
	 * This public method gets the MIME type associated with this MIME
	 * mapping.
	 * @return the MIME type associated with this MIME mapping
	 */
	public String getType() {
		return m_type;
	}
	/**
	 * This public method returns a string representation of this object.
	 * @return a string representation of this object
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[deploymentDescriptor=");
		buffer.append(getDeploymentDescriptor());
		buffer.append(", extension=");
		buffer.append(getExtension());
		buffer.append(", type=");
		buffer.append(getType());
		buffer.append("]");
		return buffer.toString();
	}
}
