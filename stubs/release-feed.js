// Stand-in for the GitHub "releases/latest" feed that UpdateManager reads: a dependency-free
// server on 127.0.0.1 that describes one release of the given APK and serves its bytes.
// Usage: node stubs/release-feed.js <apk> <version> [bad-digest]
// It prints the feed address, to be handed to the app as -Dkoma.releaseApi=<address>.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');

const [apkPath, version, mode] = process.argv.slice(2);
const apk = fs.readFileSync(apkPath);
const name = 'Koma-' + version + '-phone.apk';
const sha256 = mode === 'bad-digest' ? '0'.repeat(64) : crypto.createHash('sha256').update(apk).digest('hex');

const server = http.createServer((request, response) => {
  const base = 'http://127.0.0.1:' + server.address().port;
  if (request.url === '/releases/latest') {
    response.writeHead(200, { 'Content-Type': 'application/json' });
    response.end(JSON.stringify({
      tag_name: 'v' + version,
      body: 'Koma ' + version,
      assets: [{ name, size: apk.length, digest: 'sha256:' + sha256, browser_download_url: base + '/download/' + name }],
    }));
  } else if (request.url === '/download/' + name) {
    response.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': apk.length });
    response.end(apk);
  } else {
    response.writeHead(404, { 'Content-Type': 'text/plain' });
    response.end('Not found\n');
  }
});

server.listen(0, '127.0.0.1', () => {
  console.log('http://127.0.0.1:' + server.address().port + '/releases/latest');
});
