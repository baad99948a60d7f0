/*
 * Plain holder for a URL and its start and end positions in text.
 */
package com.renlelia.qixin.utils;

class LinkSpec {
    String url;
    int start;
    int end;
}
