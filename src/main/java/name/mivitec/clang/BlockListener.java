package name.mivitec.clang;

/**
 * showBlock reports one item for a document. reset carries no document or item.
 */
public interface BlockListener {
    void showBlock(Document source, OpenCloseMap.IOpenClosable openClosable);
    void reset();
}
