/*
 * Holds text and numeric fields and turns them into text: toString writes three lines, each
 * starting with a colon and listing vqos-encoded values that each end in a semicolon, and v feeds
 * the same fields through a count object to get a number.
 */
package vq.server;

import vq.utils.vqos;

class lk{
    String lf="Sample Vendor";
    String lfa="http://www.vendor.example";
    String lt="vqServer freeware user";
    String lta="";
    long cd=0;
    int cc=0;
    long ad=0;
    long ed=0;
    long d1=0;
    long d2=0;
    long d3=0;
    long d4=0;
    int lc=(int)Long.parseLong("3172037749");
    public String toString(){
        StringBuffer bf=new StringBuffer();
        bf.append(':');
        bf.append(vqos.encode(lf)+';');
        bf.append(vqos.encode(lfa)+';'+'\r'+'\n');

        bf.append(':');
        bf.append(vqos.encode(lt)+';');
        bf.append(vqos.encode(lta)+';'+'\r'+'\n');

        bf.append(':');
        bf.append(vqos.encode(String.valueOf(cd))+';');
        bf.append(vqos.encode(String.valueOf(cc))+';');
        bf.append(vqos.encode(String.valueOf(ad))+';');
        bf.append(vqos.encode(String.valueOf(ed))+';');
        bf.append(vqos.encode(String.valueOf(d1))+';');
        bf.append(vqos.encode(String.valueOf(d2))+';');
        bf.append(vqos.encode(String.valueOf(d3))+';');
        bf.append(vqos.encode(String.valueOf(d4))+';');
        bf.append(vqos.encode(String.valueOf(lc))+';');
        return bf.toString();
        }
    /**
     * Feeds lf, lfa, lt, lta and the decimal text of cd, ad, ed and d1 to d4 into one count, in
     * that order, and returns its result. cc and lc are not fed in, and changing the order or the
     * set changes the value.
     */
    int v(){
        count cnt=new count();
        cnt.update(lf);cnt.update(lfa);
        cnt.update(lt);cnt.update(lta);
        cnt.update(String.valueOf(cd));
        cnt.update(String.valueOf(ad));
        cnt.update(String.valueOf(ed));
        cnt.update(String.valueOf(d1));
        cnt.update(String.valueOf(d2));
        cnt.update(String.valueOf(d3));
        cnt.update(String.valueOf(d4));
        return(cnt.result());
        }
    }
