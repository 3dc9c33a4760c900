package com.hp.mwlabs.j2ee.containers.servlet;

import java.util.Enumeration;

public interface ServletContainerConfiguration extends WebApplicationConfiguration {

   /**
    * Return an Enumeration of LocaleEncodingMapping interfaces
    * that represent the locale/encodings mappings that the
    * container is configured with.
    *
    * @return an Enumeration of LocaleEncodingMapping interfaces
    *         that represent the locale/encodings mappings that
    *         the container is configured with.
    */
   public Enumeration getLocaleEncodingMappings();
   
   /**
    * Return an Enumeration of ProtocolPropertyAdapterDescriptor interfaces
    * that represent the protocol property adapter descriptors that the 
    * container is configured with.
    *
    * @return an Enumeration of ProtocolPropertyAdapterDescriptor interfaces
    *         that represent the protocol property adapter descriptors that
    *         the container is configured with.
    */
   public Enumeration getProtocolPropertyAdapterDescriptors();
   
   /**
    * Return true, if the input protocol has been specified in the 
    * servlet container configuration. 
    */
   public boolean hasProtocolPropertyAdapterDescriptor(String protocol);
   
   /**
    * Return the ProtocolPropertyAdapterDescriptor configured for the
    * given protocol. 
    */
   public ProtocolPropertyAdapterDescriptor getProtocolPropertyAdapterDescriptor(String protocol);
   
   /**
    * Return a boolean indicating if the container has a LocaleEncodingMapping 
    * for the specified locale
    */
  public boolean hasLocaleEncodingMapping(String language, String country);


   /**
    * Return the LocaleEncodingMapping for the specified locale
    *
    * @return The LocaleEncodingMapping for the specified locale
    */
   public LocaleEncodingMapping getLocaleEncodingMapping(String language, String country);

   /**
    * Return true , if the container is participating in
    * sso operations
    * 
    */
   public boolean isSingleSignOn();
   
}
