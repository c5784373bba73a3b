// change events come wrapped as {"payload": {op, before, after, ts_ms}}
message.setBodyAsString(JSON.stringify(JSON.parse(message.getBodyAsString()).payload));
out.collect(message);
