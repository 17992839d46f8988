package brarerix.dextuploadnj;

/**
 * This enumeration contains the type of the element.
 */
public enum MultipartType {
    /*********************************************************************************************
     * Fields
     *********************************************************************************************/
    // Represents the form type.
    Form,
    // Represents the file type.
    File
}
