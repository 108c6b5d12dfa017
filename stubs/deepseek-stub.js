// Stand-in for the DeepSeek chat-completions API, for running Base Server on this machine.
// It is not the real service: it answers POST /chat/completions on localhost with a reply
// computed from the last user message and the model it was asked for.
// Start: node stubs/deepseek-stub.js [port]   (default port 8089)
const http = require('http');

const port = Number(process.argv[2] || 8089);

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function reply(model, question) {
  const chars = Array.from(question.trim());
  return `[${model}] 你的问题是“${question.trim()}”（共${chars.length}个字）。` +
    `先找出题目里的已知条件，再回忆相关的知识点，一步一步推出答案。`;
}

http.createServer((req, res) => {
  if (req.method !== 'POST' || req.url !== '/chat/completions') {
    return send(res, 404, { error: { message: 'not found' } });
  }
  const auth = req.headers['authorization'] || '';
  if (!/^Bearer \S+/.test(auth)) {
    return send(res, 401, { error: { message: 'missing or empty Bearer key' } });
  }
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let body;
    try {
      body = JSON.parse(raw);
    } catch (e) {
      return send(res, 400, { error: { message: 'body is not JSON' } });
    }
    const messages = Array.isArray(body.messages) ? body.messages : [];
    const lastUser = messages.filter((m) => m && m.role === 'user').pop();
    if (!body.model || !lastUser || typeof lastUser.content !== 'string') {
      return send(res, 400, { error: { message: 'model and a user message are required' } });
    }
    send(res, 200, {
      object: 'chat.completion',
      model: body.model,
      choices: [{
        index: 0,
        message: { role: 'assistant', content: reply(body.model, lastUser.content) },
        finish_reason: 'stop',
      }],
    });
  });
}).listen(port, '127.0.0.1', () => {
  console.log(`DeepSeek stand-in listening on http://localhost:${port}`);
});
