#!/bin/sh
# CGI program of the server tests: a status or a redirect when the query asks, a header, some of
# its CGI/1.1 variables and its input
case "$QUERY_STRING" in
  gone) echo "Status: 410 Gone";;
  away) echo "Location: http://localhost/elsewhere";;
esac
echo "Content-Type: text/plain"
echo "X-Script: $SCRIPT_NAME"
echo
echo "$GATEWAY_INTERFACE $REQUEST_METHOD $PATH_INFO $QUERY_STRING $CONTENT_LENGTH $HTTP_X_TEST"
cat
