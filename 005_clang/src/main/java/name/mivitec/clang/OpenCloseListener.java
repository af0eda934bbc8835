package name.mivitec.clang;

/**
 * onOpenClose reports one item for a document. onChange carries no document or item.
 */
public interface OpenCloseListener {
    void onOpenClose(Document source, OpenCloseMap.IOpenClosable openClosable);
    void onChange();
}
