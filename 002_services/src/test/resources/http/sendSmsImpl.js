message.setBodyAsString(message.getBodyAsString().replace("+", "00")); out.collect(message);
