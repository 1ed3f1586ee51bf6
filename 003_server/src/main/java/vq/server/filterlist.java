package vq.server;

import vq.utils.kllist;

/**
 * The filter servlets named by the filter of an alias or a file type, in the order they run.
 */
class filterlist extends kllist{
}
