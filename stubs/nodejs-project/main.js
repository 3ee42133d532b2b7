// Stand-in for the site that the app wraps: a dependency-free server on 127.0.0.1 that writes its
// port to the app's files/koma-site.port, answers the app's /api/koma health check, and shows the
// home page and the /auth/<service> sign-in return pages.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

function page(title, body) {
  return '<!DOCTYPE html><html><head><meta charset="utf-8"><title>' + title + '</title></head>' +
    '<body style="background:#000;color:#e7e7e7;font-family:sans-serif"><h1>' + title + '</h1>' + body + '</body></html>';
}

function escape(text) {
  return text.replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c]);
}

const server = http.createServer((request, response) => {
  const url = new URL(request.url, 'http://127.0.0.1');
  const match = /^\/auth\/(anilist|myanimelist)$/.exec(url.pathname);
  if (url.pathname === '/api/koma') {
    response.writeHead(200, { 'Content-Type': 'application/json' });
    response.end(JSON.stringify({ name: 'koma', version: '1.9.0' }) + '\n');
  } else if (url.pathname === '/') {
    response.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    response.end(page('Koma', '<p>Home</p>'));
  } else if (match) {
    response.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    response.end(page('Signed in to ' + match[1], '<pre>' + escape(url.search) + '</pre>'));
  } else {
    response.writeHead(404, { 'Content-Type': 'text/plain' });
    response.end('Not found\n');
  }
});

server.listen(0, '127.0.0.1', () => {
  fs.writeFileSync(path.join(__dirname, '..', 'koma-site.port'), String(server.address().port));
});
