/*
 * Supplies a POST body in chunks; returning null ends it.
 */
package wwk.common.http;

interface HttpPostDataInterface {
    byte[] getPostData();
}
