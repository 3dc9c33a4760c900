package com.hp.mwlabs.j2ee.containers.servlet;

/**
 * LocaleEncodingMapping is a JavaBean that maps a Locale specification
 * to a corresponding encoding name used with the
 * java.io.InputStreamReader and java.io.OutputStreamWriter classes.
 * The syntax of Locale strings specified here is as follows:
 * <pre>
 *   [language]_[country]
 * </pre>
 * where <code>language</code> refers to the lowercase, 2-character
 * ISO-639 code and <code>country</code> refers to uppercase, 2-character
 * ISO-3166 code. For example, "en_US" corresponds to the Locale for
 * American English, while "fr_CA" refers to French-speaking Canada.
 * Region and variant codes are not supported here.
 *
 * @see java.io.InputStreamReader
 * @see java.io.OutputStreamWriter
 */

public class LocaleEncodingMapping
{
    protected String m_language;
    protected String m_country;
    protected String m_encoding;

    public LocaleEncodingMapping(final String language, final String country, final String encoding)
    {
        if ((language != null) && (language.length() > 0))
            m_language = language;
        else
            m_language = "";

        if ((country != null) && (country.length() > 0))
            m_country = country;
        else
            m_country = "";

        m_encoding = encoding;
    }

    /**
     * Returns the language portion of the Locale referenced by this mapping.
     *
     * @return the language code
     */
    public final String getLanguage()
    {
        return (m_language);
    }

    /**
     * Returns the country portion of the Locale referenced by this mapping.
     *
     * @return the country code
     */
    public final String getCountry()
    {
        return (m_country);
    }

    /**
     * Returns the logical name of the encoding to use when converting
     * between bytes and characters that has been defined for this mapping.
     *
     * @return the name of the encoding mapped to the specified Locale
     */
    public final String getEncoding()
    {
        return (m_encoding);
    }

    /**
     * Returns a String representation of this object
     *
     * @return a String representation of this object
     */
    public String toString()
    {
        return (getClass().getName() + "[language=" + getLanguage()+
            ", country=" + getCountry() + ", encoding=" + getEncoding() + "]");
    }
}
