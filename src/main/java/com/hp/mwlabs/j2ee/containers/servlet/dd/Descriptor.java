package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * This interface contains descriptor elements.
 */
public interface Descriptor
{
    /**
       This methods sets small icon.
       @param smallIcon small icon string.
    */    
    void setSmallIcon(String smallIcon);

    /**
       This methods returns small icon.
       @return small icon string.
    */    
    String getSmallIcon();

    /**
       This methods sets large icon.
       @param largeIcon large icon string.
    */    
    void setLargeIcon(String largeIcon);
    
    /**
       This methods returns large icon.
       @return large icon string.
    */    
    String getLargeIcon();
    
    /**
       This methods sets display name.
       @param displayName display name string.
    */    
    void setDisplayName(String displayName);

    /**
       This methods returns display name.
       @return display name string.
    */    
    String getDisplayName();

    /**
       This methods sets description.
       @param description description string.
    */    
    void setDescription(String description);
    
    /**
       This methods returns description.
       @return description string.
    */    
    String getDescription();

    /**
       This methods sets init parameters.
       @param initParameters init parameters.
    */    
    void setInitParameters(InitParameters initParameters);
    
    /**
       This methods returns init parameters.
       @return init parameters.
    */    
    InitParameters getInitParameters();
}
