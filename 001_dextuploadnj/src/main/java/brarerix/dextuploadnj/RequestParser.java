package brarerix.dextuploadnj;

import brarerix.dextuploadnj.support.common.ExtensionStatus;

/**
 * This interface handle parsing the request's CONTENT data.
 */
public interface RequestParser {
	/*********************************************************************************************
	 * Methods
	 *********************************************************************************************/
    /**
     * Parses the request's CONTENT data.
     *
     * @return An item object if the data has a item.
     */
    public MultipartItem parseNextItem();

    /**
     * Parses the request's CONTENT data.
     *
     * @param currentActionStatus Result of block processor of processing block in block operation.
     * @return An item object if the data has a item.
     */
    public MultipartItem parseNextItem(ExtensionStatus currentActionStatus);

    /**
     * Clear all request stream from stream.
     */
    public void flush();
}
