#!/usr/bin/env python3
"""Stand-in for the CRM's email service, which can't be had here.

It takes the POST /email/send that the service's Feign client EmailService sends (the JSON of
SysEmailSendEntity) and delivers the message to each address in `users` by writing one .eml file a
recipient into the outbox folder.

Usage: python3 stubs/email_service.py OUTBOX [PORT]   (PORT defaults to 8089, on 127.0.0.1)
"""
import json
import os
import sys
import time
from email.message import EmailMessage
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OUTBOX = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8089


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/email/send":
            self.send_error(404)
            return
        entity = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        for n, user in enumerate(u.strip() for u in entity["users"].split(",") if u.strip()):
            message = EmailMessage()
            message["To"] = user
            message["Subject"] = entity["subject"]
            message.set_content(entity["content"], subtype="html")
            name = "%d-%d-%s.eml" % (time.time_ns(), n, user.replace("/", "_"))
            with open(os.path.join(OUTBOX, name), "wb") as f:
                f.write(bytes(message))
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    os.makedirs(OUTBOX, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
