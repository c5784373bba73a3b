message.setBodyAsString(message.getBodyAsString().toUpperCase()); out.collect(message);
